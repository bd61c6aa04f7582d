/*
 * Has no fields, so Gson keeps no keys from the matching JSON.
 */
package com.talrira.opsonineh.networkflow.models.responses

class LinksXBrands{
}
