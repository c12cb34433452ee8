/**
 * Stand-in for the module com.e1c.annotations of the code's maker, which no registry serves: only the
 * annotations this library uses.
 */
module com.e1c.annotations {
	exports com.e1c.annotations;
}
