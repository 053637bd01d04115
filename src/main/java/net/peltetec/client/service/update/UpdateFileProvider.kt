package net.peltetec.client.service.update

import androidx.core.content.FileProvider

/** FileProvider used for downloaded update packages. */
class UpdateFileProvider : FileProvider()
