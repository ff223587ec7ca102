/**
 * The product's shared constants: the server's messages, the farm actions and this system's ids.
 */
module za.co.pelbeto.constants {
  requires static lombok;
  requires com.guicedee.guicedinjection;

  exports za.co.pelbeto.config;
  exports za.co.pelbeto.constants.actions;

  // Jackson reads and writes these action classes through reflection, so they convert to and from
  // JSON.
  opens za.co.pelbeto.constants.actions to com.fasterxml.jackson.databind;
}
