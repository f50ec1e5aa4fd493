package com.netflix.mediaclient.service

/** The agent base class under its readable name. */
typealias AgentImpl = AuthFailureError
