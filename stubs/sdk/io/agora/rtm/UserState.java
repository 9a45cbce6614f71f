// Stand-in for io.agora.rtm.UserState (Agora RTM 2.x): passed to and from the native SDK by the
// project's own io/agora/rtm/internal classes; nothing here reads its members.
package io.agora.rtm;

public class UserState {}
