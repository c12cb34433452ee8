/**
 * Declares the module: it exports the concurrent package and passes its logging and annotation
 * dependencies on to readers.
 */
module com.e1c.chassis.gears {
	requires transitive org.slf4j;
	requires transitive com.e1c.annotations;
	requires transitive com.e1c.jcip.annotations;
    requires java.desktop;

	exports com.e1c.chassis.gears.concurrent;

	// Grants only this module reflective access to the package at runtime.
	opens com.e1c.chassis.gears.concurrent to com.e1c.g5i18n;
}
