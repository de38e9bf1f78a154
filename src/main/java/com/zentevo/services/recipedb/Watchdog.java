/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.zentevo.services.recipedb;

public class Watchdog {}
