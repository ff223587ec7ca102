/**
 * Stand-in for the GuicedEE JSON representation module, which no registry here serves: the one
 * Jackson mapper that the framework and its listeners share.
 */
module com.guicedee.jsonrepresentation {
  requires transitive com.fasterxml.jackson.databind;

  exports com.guicedee.services.jsonrepresentation;
}
