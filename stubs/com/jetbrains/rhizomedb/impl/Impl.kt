// Stand-in for the host's entity database runtime (not the real one): what the Generated files call.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Store
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class BaseEntity(override val eid: Int, val entityClass: KClass<*>, initialized: Boolean) : Entity {
  fun RTget(attribute: Long): Any? = Store.get(eid, attribute)
  fun RTset(attribute: Long, value: Any?) = Store.set(eid, attribute, value)
  override fun toString(): String = "${entityClass.simpleName}#$eid"
}

fun RTget(entity: BaseEntity, attribute: Long): Any? = entity.RTget(attribute)
fun RTset(entity: BaseEntity, attribute: Long, value: Any?) = entity.RTset(attribute, value)

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

/** The flags of an attribute; the stand-in keeps them and reads none. */
class RTSchemaConstructor(vararg val flags: Boolean)

class SchemaBuilder {
  /** The stand-in types entities by their JVM interfaces, so it needs no superclass list. */
  fun RTsuperclass(superclass: KClass<*>) {}
  fun RTfindAttribute(property: KProperty<*>): Int? = Store.attribute(property)
  fun RTaddPropertyToAttribute(attribute: Int, property: KProperty<*>) { Store.declare(property, attribute) }
  fun RTdeclareAttribute(property: KProperty<*>, name: String, schema: RTSchemaConstructor) { Store.declare(property) }
}

fun RTsuperclass(builder: SchemaBuilder, superclass: KClass<*>) = builder.RTsuperclass(superclass)
fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? = builder.RTfindAttribute(property)
fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) = builder.RTaddPropertyToAttribute(attribute, property)
fun RTdeclareAttribute(builder: SchemaBuilder, property: KProperty<*>, name: String, schema: RTSchemaConstructor) =
  builder.RTdeclareAttribute(property, name, schema)
