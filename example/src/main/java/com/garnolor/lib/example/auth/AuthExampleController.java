package com.garnolor.lib.example.auth;

import java.security.Principal;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** /auth/public is public, /auth/me needs any identity, /auth/admin the role "admin" (ACL in application.properties). */
@RestController
public class AuthExampleController {

    @GetMapping({"/auth/public", "/auth/me", "/auth/admin"})
    public String whoAmI(Principal principal) {
        return principal.getName() + "\n";
    }
}
