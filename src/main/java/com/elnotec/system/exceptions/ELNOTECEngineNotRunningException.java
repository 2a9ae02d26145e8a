package com.elnotec.system.exceptions;

public class ELNOTECEngineNotRunningException extends Exception
{
    public ELNOTECEngineNotRunningException(){
        super("ELNOTEC Engine is not running");
    }
}
