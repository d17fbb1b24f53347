package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api: an API a GoogleApiClient is built with (here only
 * LocationServices.API).
 */
public class Api {
}
