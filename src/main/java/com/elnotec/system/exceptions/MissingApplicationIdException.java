package com.elnotec.system.exceptions;

public class MissingApplicationIdException extends Exception
{
    public MissingApplicationIdException(){
        super("Unable to determine ELNOTEC Application Id");
    }
}
