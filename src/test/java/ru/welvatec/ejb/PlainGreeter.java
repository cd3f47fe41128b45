package ru.welvatec.ejb;

/**
 * A CDI bean, not an EJB, beside the session beans implementing Greeter.
 */
public class PlainGreeter implements Greeter {

    @Override
    public String greet() {
        // This value differs from both session beans, so "hi" would show that the CDI bean had
        // been picked.
        return "hi";
    }
}
