package com.cynerel.modeller;

/** Imports a matrix into the bank folder given as argument, with and without a scenario, and prints it back. */
public class Example {
    public static void main(String[] args) throws Exception {
        // args[0] is the bank folder. Without it, args[0] throws before any session opens.
        Session session = new Session("EX", args[0]);
        try {
            session.matrixFromCSV("mf1", "1,2\n3,4\n");
            session.matrixFromCSV("mf1", 1000, "5,6\n7,8\n");
            System.out.print("mf1:\n" + session.matrixToCSV("mf1"));
            System.out.print("mf1, scenario 1000:\n" + session.matrixToCSV("mf1", 1000));
        } finally {
            session.close();
        }
    }
}
