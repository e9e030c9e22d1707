/*
 * Empty final class that declares no fields or methods.
 */
package com.fenvotra.mobileeconomist;

public final class ConstantsHolder 
{
}
