/*
 * A single method carries every plugin answer: a target name and the answer's JSON text.
 */
package com.galvivo.plugin;

/** Implemented by the game engine's bridge: the plugins answer each call through it. */
public interface ICallEngine {
	void callEngine(String target, String json);
}
