/*
 * Declares an interface with no members for implementers to provide.
 */
package info

interface InfoPublisher
