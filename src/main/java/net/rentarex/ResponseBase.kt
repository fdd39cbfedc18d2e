package net.rentarex

/** What every response carries: whether the request succeeded. */
abstract class ResponseBase {
    var ok: Boolean = false
}
