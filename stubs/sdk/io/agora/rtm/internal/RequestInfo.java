// Stand-in for io.agora.rtm.internal.RequestInfo (Agora RTM 2.x): the id of a native request,
// filled in by the native call of the project's own io/agora/rtm/internal classes.
package io.agora.rtm.internal;

class RequestInfo {
    long requestId;
}
