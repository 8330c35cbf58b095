/*
 * Declares a type with no fields, so an instance carries no parsed data.
 */
package com.drarivex.contentbase.engine.types;

public class EmptyJson 
{
}
