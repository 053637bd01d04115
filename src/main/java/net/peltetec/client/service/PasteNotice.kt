/*
 * Lists three notice options; their declaration order sets each ordinal value.
 */
package net.peltetec.client.service

enum class PasteNotice { NONE, EXPLAIN_ONLY, SAVE_AND_EXPLAIN }
