/*
 * A section link: its remote id, with an optional title and service.
 */
package com.flipboard.data.models

data class ValidSectionLink(val remoteId: String, val title: String?, val service: String?)
