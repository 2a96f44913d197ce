/*
 * Holds the key from alias creation, or null when there is none.
 */
package co.misazo.app

class MainActivityCreateAliasResult(val key: NativeModels.AliasKey?)
