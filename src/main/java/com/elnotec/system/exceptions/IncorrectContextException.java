package com.elnotec.system.exceptions;

public class IncorrectContextException extends Exception
{
    public IncorrectContextException(){
        super("ELNOTEC Engine must be started with an application context, use getApplicationContext()");
    }
}
