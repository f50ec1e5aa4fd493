package com.netflix.mediaclient.servicemgr

/** A request for data that the network agent sends: an MSL request or a direct HTTPS request. */
interface NetflixDataRequest
