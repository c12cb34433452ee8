/*
 * Resolves a made-up module that requires only com.e1c.chassis.gears against the layer holding
 * this library. It then checks that the module can read the library, SLF4J and both annotation
 * modules, which holds only if the library requires those modules transitively.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.module.Configuration;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.lang.module.ResolvedModule;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModuleTest {

	@Test
	void callerRequiringOnlyThisModuleReadsItsPackageSlf4jAndAnnotations() {
		Module gears = DefaultThreadFactory.class.getModule();
		assertEquals("com.e1c.chassis.gears", gears.getName());
		assertTrue(gears.isExported("com.e1c.chassis.gears.concurrent"));

		// resolve a caller module that requires nothing but this one against the layer holding it
		ModuleReference caller = new ModuleReference(ModuleDescriptor.newModule("caller").requires("com.e1c.chassis.gears").build(), null) {
			@Override
			public ModuleReader open() {
				// Resolution reads only the descriptor, so the caller module's contents are never
				// opened.
				throw new UnsupportedOperationException();
			}
		};
		ModuleFinder finder = new ModuleFinder() {
			@Override
			public Optional<ModuleReference> find(String name) {
				return name.equals("caller") ? Optional.of(caller) : Optional.empty();
			}

			@Override
			public Set<ModuleReference> findAll() {
				return Set.of(caller);
			}
		};
		// The caller comes from the first finder, and its requirement is met from this layer's
		// configuration; the second finder is empty.
		Configuration configuration = gears.getLayer().configuration().resolve(finder, ModuleFinder.of(), Set.of("caller"));
		// reads() includes the modules that required modules pass on with requires transitive.
		Set<String> reads = configuration.findModule("caller").orElseThrow().reads().stream().map(ResolvedModule::name).collect(Collectors.toSet());
		assertTrue(reads.containsAll(Set.of("com.e1c.chassis.gears", "org.slf4j", "com.e1c.annotations", "com.e1c.jcip.annotations")), reads.toString());
	}
}
