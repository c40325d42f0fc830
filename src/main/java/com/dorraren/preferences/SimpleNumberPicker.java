/*
 * Empty class with no fields, constructors or methods.
 */
package com.dorraren.preferences;

public class SimpleNumberPicker
{
}
