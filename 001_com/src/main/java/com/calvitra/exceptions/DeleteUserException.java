package com.calvitra.exceptions;

public class DeleteUserException extends Exception{

    public DeleteUserException() {
        super("");
    }
}
