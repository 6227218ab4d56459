/*
 * Demo actuator type in the interfaces package; it declares nothing new.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

import se.melsanor.cs.ds.causa.demos.cactosy2.DemoActuator;

public interface Actuator extends DemoActuator {
}
