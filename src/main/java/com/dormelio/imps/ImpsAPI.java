package com.dormelio.imps;

/**
 * Base of every service interface kept by {@link Imps}. Providers of the same
 * interface are ordered by their tier, the highest first.
 */
public interface ImpsAPI
{
   /**
    * Returns the name of the provider of this service.
    */
   public String getProvider();

   /**
    * Returns the tier of this provider; {@link Imps#findBest} returns the
    * provider with the highest tier.
    */
   public byte getTier();
}
