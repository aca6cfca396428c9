package com.lanvotec.net;

/**
 * Base class for the anonymous listeners of the API classes.
 */
public abstract class KTNetRequestAdapter implements KTNetRequestListener {
}
