// Stand-in for the client event-logging library's action sessions (com.netflix.cl.model.event.session.action).
package com.netflix.cl.model.event.session.action

import com.netflix.cl.model.AppView
import com.netflix.cl.model.InputKind
import com.netflix.cl.model.ProfileSettings
import com.netflix.cl.model.event.session.Session
import com.netflix.cl.model.event.session.SessionEnded

/** A session that stands for one user action. */
abstract class Action : Session()

data class EditProfile(
    val view: AppView,
    val profileGuid: String?,
    val oldSettings: ProfileSettings?,
    val newSettings: ProfileSettings?,
    val trackingInfo: Any?,
    val extra: Any?
) : Action()

data class ValidateInput(
    val view: AppView?,
    val kind: InputKind,
    val value: String?,
    val trackingInfo: Any?,
    val extra: Any?
) : Action()

class ActionFailed(val action: Action, val errorCode: String?) : SessionEnded(action) {
    override fun toString() = "ActionFailed($action, $errorCode)"
}
