package net.peltetec.client.service

import net.peltetec.client.model.ContactCard

// A contact card was refused; `problem` tells why.
internal class CardRefused(val problem: ContactCard.Problem) : Exception()
