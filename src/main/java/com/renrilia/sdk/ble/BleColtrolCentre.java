/*
 * Declares an empty class with no fields or methods.
 */
package com.renrilia.sdk.ble;

public class BleColtrolCentre {

}
