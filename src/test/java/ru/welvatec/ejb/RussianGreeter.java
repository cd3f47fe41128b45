/*
 * Stateless session bean named russianGreeter that answers with "привет".
 */
package ru.welvatec.ejb;

import jakarta.ejb.Stateless;

@Stateless(name = "russianGreeter")
public class RussianGreeter implements Greeter {

    @Override
    public String greet() {
        return "привет";
    }
}
