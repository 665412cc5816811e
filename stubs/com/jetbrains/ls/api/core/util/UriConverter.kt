// Stand-in for the language-server host's URI converter.
package com.jetbrains.ls.api.core.util

import java.nio.file.Path

object UriConverter {
  /** A VFS `file://` + absolute path URL becomes a `file:///...` URI; other URLs pass unchanged. */
  fun intellijUriToLspUri(url: String): String =
    if (url.startsWith("file://")) Path.of(url.removePrefix("file://")).toUri().toString() else url
}
