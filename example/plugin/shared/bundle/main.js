console.log("shared bundle loaded");
