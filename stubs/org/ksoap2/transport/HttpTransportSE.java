package org.ksoap2.transport;

// Stand-in for ksoap2's HttpTransportSE, which no registry here serves: SignInValidater only
// declares a field of this type, so the type alone is given.

public class HttpTransportSE {
}
