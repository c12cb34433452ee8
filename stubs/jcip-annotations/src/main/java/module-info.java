/**
 * Stand-in for the module com.e1c.jcip.annotations of the code's maker, which no registry serves: only the
 * annotation this library uses.
 */
module com.e1c.jcip.annotations {
	exports net.jcip.annotations;
}
