package com.dormelio.jinx;

/**
 * Raised when an annotation is added to a recording that already holds one
 * of the same kind.
 */
public class DuplicateAnnotationException extends VCRException
{
    public DuplicateAnnotationException(String msg)
    {
        super(msg);
    }
}
