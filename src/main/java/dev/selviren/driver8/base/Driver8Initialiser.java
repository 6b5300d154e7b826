package dev.selviren.driver8.base;

/**
 * Implementations register their routes. Driver8.startup calls them in array order after its own
 * routes.
 */
public interface Driver8Initialiser {

  /**
   * Initialise the driver8 instance. This is run after most of the values have been set up, but before the
   * application starts.
   */
  void initialise();

}
