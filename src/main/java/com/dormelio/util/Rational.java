package com.dormelio.util;

/**
    Rational is a class used to find a ratio of integers that
    represents a given number within an error bound. It is useful if,
    for example, you wish to scale fractional numbers using integer
    arithmetic.
*/
public class Rational
{
    /**
        Set to true only if the given number was found to be
        representable as a rational.
    */
    private boolean rational = false;

    /**
        The evaluation when a rational test succeeds.
    */
    private long numerator;
    private long denominator;

    /**
        The number being evaluated and its absolute value.
    */
    private double number;
    private double absNumber;

    /**
        Used to limit consideration.
    */
    private long iteration_limit;
    /**
     * error_bound is compared with |p/q - x|. The default 1e-20 is far below the spacing of
     * doubles near 1 (about 2.2e-16), so it asks for an exact match in double arithmetic.
     */
    private double error_bound;

    /**
        Default iteration limit.
    */
    private static final long ITERATION_LIMIT = 10000;

    /**
        Default deviation accepted from an exact fraction.
    */
    private static final double ERROR_BOUND = 1.0e-20;

    /**
        Creates a new rational number converter.
        @param  input   the number to eval.
     */
    public Rational( float input )
    {
        // Widening keeps the float's binary value, so 0.1f is evaluated as that binary value, not
        // as 0.1.
        this( ( double )input );
    }

    /**
        Creates a new rational number converter.
        @param  input   the number to eval.
        @param  iters   the iteration limit.
     */
    public Rational( float input, long iters )
    {
        this( ( double )input, iters );
    }

    /**
        Creates a new rational number converter.
        @param  input   the number to eval.
        @param  iters   the iteration limit.
        @param  err_bound maximum amount of deviation tolerated to
                consider the fraction rational.
     */
    public Rational( float input, long iters, double err_bound )
    {
        this( ( double )input, iters, err_bound );
    }

    /**
        Creates a new rational number converter.
        @param  input   the number to eval.
     */
    public Rational( double input )
    {
        this( input, ITERATION_LIMIT, ERROR_BOUND );
    }

    /**
        Creates a new rational number converter.
        @param  input   the number to eval.
        @param  iters   the iteration limit.
     */
    public Rational( double input, long iters )
    {
        this( input, iters, ERROR_BOUND );
    }

    /**
        Creates a new rational number converter.
        @param  input   the number to eval.
        @param  iters   the iteration limit.
        @param  err_bound maximum amount of deviation tolerated to
                consider the fraction rational.
     */
    public Rational( double input, long iters, double err_bound )
    {
        number = input;
        iteration_limit = iters;
        error_bound = err_bound;

        evaluate();
    }

    /**
        Returns true if the number being examined is rational.

        @return true if the number is rational, if false, you must not
        believe the numerator and denominator values.
    */
    public boolean isRational()
    {
        return( rational );
    }

    /**
        Returns the numerator, which is only significant if the given
        number is a rational number.

        @return the numerator of the rational number.
    */
    public long getNumerator()
    {
        return( numerator );
    }

    /**
        Returns the denominator, which is only significant if the given
        number is a rational number.

        @return the denominator of the rational number.
    */
    public long getDenominator()
    {
        return( denominator );
    }

    /**
        Replaces the number tested with a new float value. If it is
        negative, the numerator carries the sign.

        @param  input   new value to use when calculating rationality
                and extracting numerator and denominator.
        @return true if value is representable as a rational.
    */
    public boolean testRational( float input )
    {
        return( testRational( ( double )input ) );
    }

    /**
        Replaces the number tested with a new double value. If it is
        negative, the numerator carries the sign.

        @param  input   new value to use when calculating rationality
                and extracting numerator and denominator.
        @return true if value is representable as a rational.
    */
    public boolean testRational( double input )
    {
        // Keeps the iteration limit and error bound given at construction.
        number = input;
        evaluate();

        return( rational );
    }

    /**
        Evaluates the number to determine if it is expressible as a
        ratio of integers within the iteration limit. The algorithm
        multiplies by successive integers until the result is within
        the error bound of an integer.
    */
    private void evaluate()
    {
        double y;

        absNumber = Math.abs( number );

        // Zero and tiny values of either sign store 0/1 and report true.
        if ( absNumber < error_bound )
        {
            // Values within the error bound of zero map to 0/1.
            numerator = 0;
            denominator = 1;

            rational = true;
            return;
        }

        // On failure numerator and denominator keep the last pair tried.
        rational = false;

        // For |x| > 1 the denominator is searched up to ceil(limit / |x|), which keeps the
        // numerator near the limit. For 2.5, denominator 1 gives 3/1, off by 0.5, and denominator
        // 2 gives 5/2 exactly. Infinity makes the bound 0, so nothing is tried.
        if ( absNumber > 1.0 )
        {
            // Search over denominators.
            double upper_bound = Math.ceil( iteration_limit / absNumber );

            for ( double denom = 1; denom <= upper_bound; denom++ )
            {
                y = denom * absNumber;

                // Nearest numerator for this denominator.
                numerator = ( long )( y + 0.5 );

                // putative numerator/denominator
                double phantom = ( numerator / denom );

                double delta = phantom - absNumber;
                double mag = ( delta < 0 ) ? -delta : delta;

                if ( mag < error_bound )
                {
                    denominator = ( long )denom;
                    rational = true;
                    break;
                }
            }
        }
        else
        {
            // Search over numerators.
            double upper_bound = Math.ceil( iteration_limit * absNumber );
            // mult is at least 1 here, so the rounded denominator is at least 1 and the division
            // cannot be by zero. For 0.75 the tries are 1/1, 2/3, then 3/4, out of up to
            // ceil(10000 * 0.75) = 7500. NaN fails every comparison, reaches this branch and tries
            // nothing.
            double mult = 1.0 / absNumber;

            for ( double num = 1; num <= upper_bound; num++ )
            {
                y = num * mult;

                // putative denominator
                denominator = ( long )( y + 0.5 );

                // putative numerator/denominator
                double phantom = ( num / denominator );

                double delta = phantom - absNumber;
                double mag = ( delta < 0 ) ? -delta : delta;

                if ( mag < error_bound )
                {
                    numerator = ( long )num;
                    rational = true;
                    break;
                }
            }
        }

        // number < absNumber only for negative input; the sign goes on the numerator, so -2.5
        // gives -5/2.
        if ( rational && ( number < absNumber ) )
        {
            numerator = -numerator;
        }
    }
}
