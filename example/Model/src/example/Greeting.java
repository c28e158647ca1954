/*
 * Builds a greeting by putting "Hello, " in front of the name.
 */
package example;

public class Greeting
{
    public static String hello(String name)
    {
        return "Hello, " + name;
    }
}
