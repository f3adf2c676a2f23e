made-up signature, no key
