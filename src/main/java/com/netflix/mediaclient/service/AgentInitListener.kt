/*
 * Same as AgentInitCallback, adding no methods; AgentImpl.start takes one.
 */
package com.netflix.mediaclient.service

interface AgentInitListener : AgentInitCallback
