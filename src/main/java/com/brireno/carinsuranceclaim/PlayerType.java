/*
 * Has the single constant STREAM, so every player type is STREAM.
 */
package com.brireno.carinsuranceclaim;

/**
 * How tracks reach the player. The app streams them; AudioService reads them as they arrive.
 */
public enum PlayerType
{
    STREAM
}
