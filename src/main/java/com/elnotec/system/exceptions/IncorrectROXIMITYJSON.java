package com.elnotec.system.exceptions;

public class IncorrectROXIMITYJSON extends Exception
{
    public IncorrectROXIMITYJSON(){
        super("Unexpected ELNOTEC JSON Structure");
    }
}
