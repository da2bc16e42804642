/*
 * Fixed web addresses and the share caption, which embeds the download address.
 */
package com.daldemex.app

object ShareLinks {
    const val WEBSITE = "https://scoreapp.example/"
    const val DOWNLOAD = "https://scoreapp.example/#descargar"
    const val DISPLAY = "scoreapp.example"
    const val CAPTION = "He valorado nuestra llamada con Call-Me ✦\nDescarga la app aquí: $DOWNLOAD"
}
