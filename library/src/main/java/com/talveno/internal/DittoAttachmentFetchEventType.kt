/*
 * Names the three kinds of attachment fetch event, used as their type tag.
 */
package com.talveno.internal

enum class DittoAttachmentFetchEventType {
    Completed,
    Progress,
    Deleted,
}
