/*
 * Result type for AdDestroyer calls; it declares no members of its own, so the error setters
 * AdDestroyer uses come from IAdResultData.
 */
package com.custom.adhelper.max.destroyer;

import com.custom.adhelper.max.IAdResultData;

public interface IMaxAdDestroyResultData extends IAdResultData { }
