package com.peldelio.framework;

/**
 * Ends a load without showing an error.
 */
public class SilentException extends Exception
{
}
