package com.fenlerel.msdict.store;

/**
 * Three distributor identifiers, plain constants with no fields or behaviour.
 */
public enum Distributor {
	bemobi,
	gplay,
	huawei
}
