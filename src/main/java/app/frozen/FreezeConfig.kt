/*
 * Holds one flag: whether frozen objects should be returned.
 */
package app.frozen

import app.config.Config

class FreezeConfig(val returnFrozenObjects: Boolean) : Config
