/*
 * Stateless session bean named englishGreeter that answers with "hello".
 */
package ru.welvatec.ejb;

import jakarta.ejb.Stateless;

@Stateless(name = "englishGreeter")
public class EnglishGreeter implements Greeter {

    @Override
    public String greet() {
        return "hello";
    }
}
