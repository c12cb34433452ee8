module com.e1c.chassis.gears {
	// Transitive, so modules reading this one also read SLF4J and the annotation modules without
	// their own requires clauses.
	requires transitive org.slf4j;
	requires transitive com.e1c.annotations;
	requires transitive com.e1c.jcip.annotations;
	requires com.e1c.g5i18n;
    requires java.desktop;

	exports com.e1c.chassis.gears.base;
	exports com.e1c.chassis.gears.beans;
	exports com.e1c.chassis.gears.bytesize;
	exports com.e1c.chassis.gears.classloader;
	exports com.e1c.chassis.gears.concurrent;
	exports com.e1c.chassis.gears.digest;
	exports com.e1c.chassis.gears.env;
	exports com.e1c.chassis.gears.frequency;
	exports com.e1c.chassis.gears.io;
	exports com.e1c.chassis.gears.net;
	exports com.e1c.chassis.gears.operation;
	exports com.e1c.chassis.gears.process;
	exports com.e1c.chassis.gears.process.executors;
	exports com.e1c.chassis.gears.process.misc;
	exports com.e1c.chassis.gears.string;
	exports com.e1c.chassis.gears.time;
	exports com.e1c.chassis.gears.value;
	exports com.e1c.chassis.gears.versions;

	// Opened only to com.e1c.g5i18n, which gets deep reflective access to these packages; other
	// modules see only the exported public API.
	opens com.e1c.chassis.gears.beans to com.e1c.g5i18n;
	opens com.e1c.chassis.gears.concurrent to com.e1c.g5i18n;
	opens com.e1c.chassis.gears.digest to com.e1c.g5i18n;
	opens com.e1c.chassis.gears.env to com.e1c.g5i18n;
	opens com.e1c.chassis.gears.io to com.e1c.g5i18n;
	opens com.e1c.chassis.gears.operation to com.e1c.g5i18n;
	opens com.e1c.chassis.gears.process.executors to com.e1c.g5i18n;
	opens com.e1c.chassis.gears.time to com.e1c.g5i18n;
}
