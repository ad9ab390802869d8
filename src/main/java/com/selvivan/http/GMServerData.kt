package com.selvivan.http

/** Address of the tours server, ending with "/", e.g. "http://localhost:8080/". */
data class GMServerData(val baseUrl: String)
