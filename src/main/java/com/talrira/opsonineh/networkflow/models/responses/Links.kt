/*
 * Declares no fields, so a parsed instance holds none of the JSON values.
 */
package com.talrira.opsonineh.networkflow.models.responses

class Links{
}
