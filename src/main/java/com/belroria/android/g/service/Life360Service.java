package com.belroria.android.g.service;

/**
 * Service of this package, using the base service as is.
 */
public class Life360Service extends com.miritec.android.safetymap.service.Life360Service {

}
