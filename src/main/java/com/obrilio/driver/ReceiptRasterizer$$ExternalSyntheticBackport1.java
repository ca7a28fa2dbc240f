package com.obrilio.driver;

/**
 * Declares no fields or methods and carries no behavior or state.
 */
public final class ReceiptRasterizer$$ExternalSyntheticBackport1 {}
