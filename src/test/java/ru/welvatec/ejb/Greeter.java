/*
 * Implemented by the englishGreeter and russianGreeter session beans and by PlainGreeter.
 */
package ru.welvatec.ejb;

public interface Greeter {

    String greet();
}
