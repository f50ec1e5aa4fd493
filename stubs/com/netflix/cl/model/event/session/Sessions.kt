// Stand-in for the client event-logging library's session types (com.netflix.cl.model.event.session).
package com.netflix.cl.model.event.session

import com.netflix.cl.model.AppView
import com.netflix.cl.model.event.session.action.ValidateInput
import org.json.JSONObject

/** Common type of everything Logger.startSession takes. */
abstract class Session

/** How an open session ended, for Logger.endSession. */
abstract class SessionEnded(val session: Session)

data class NavigationLevel(val view: AppView, val trackingInfo: JSONObject?) : Session()

data class ProfileGuid(val profileGuid: String) : Session()

class ValidateInputRejected(val validateInput: ValidateInput, val errorCode: String) : SessionEnded(validateInput) {
    override fun toString() = "ValidateInputRejected($validateInput, $errorCode)"
}

data class GameSession(val gameSessionId: String) : Session()
