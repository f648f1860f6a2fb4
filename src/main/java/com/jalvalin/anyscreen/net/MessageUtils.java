/*
 * Declares an empty utility class with no members or behaviour.
 */
package com.jalvalin.anyscreen.net;

public class MessageUtils {

}
